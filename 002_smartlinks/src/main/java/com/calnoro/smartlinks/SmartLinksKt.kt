package com.calnoro.smartlinks
