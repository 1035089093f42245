#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources) right after
# dependency:copy-dependencies has put every AAR into target/android/aar/<scope>/.
# It does the part of the Android Gradle plugin's work that compiling and Robolectric need:
#  1. each AAR's classes.jar (and libs/*.jar) is unpacked into target/classes (compile and
#     runtime scope) or target/test-classes (test scope): both are on Maven's class paths;
#  2. aapt (Debian's aapt 1) compiles src/main/res plus every AAR's res/ against the API 29
#     framework-res.apk into target/android/resources.ap_, and writes an R class for the
#     manifest's package and for each AAR's package (AARs ship no R classes); javac compiles
#     them into target/classes;
#  3. com/android/tools/test_config.properties (read by Robolectric, binary resources) is
#     written into target/test-classes.
# Needs: bash, unzip, javac, aapt, /usr/share/android-framework-res/framework-res.apk
# (apt-get install aapt android-framework-res unzip).
set -euo pipefail
cd "${1:-$(dirname "$0")}"   # the Maven project directory; $2: the manifest to use, if any
B=$PWD/target/android
FW=/usr/share/android-framework-res/framework-res.apk
MAIN=src/main
MANIFEST=${2:-}   # optional, e.g. the example's
if [ -z "$MANIFEST" ]; then
  MANIFEST=$MAIN/AndroidManifest.xml
  [ -f src/test/AndroidManifest.xml ] && MANIFEST=src/test/AndroidManifest.xml  # for test-only activities
fi
PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)

rm -rf "$B/lib" "$B/gen" "$B/assets"
mkdir -p "$B/lib" "$B/gen" "$B/assets" target/classes target/test-classes/com/android/tools
res=() pkgs=()
for aar in "$B"/aar/*/*.aar; do
  d=$B/lib/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  out=target/classes; [ "$(basename "$(dirname "$aar")")" = test ] && out=target/test-classes
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -d "$d/assets" ] && cp -r "$d/assets/." "$B/assets/"
done

rm -f target/classes/META-INF/MANIFEST.MF target/test-classes/META-INF/MANIFEST.MF

# aapt 1 knows neither aapt2's <id name="x"/> shorthand nor framework attributes newer than
# API 29, of which the AARs use one: android:lStar (API 31, androidx.core >= 1.7).
grep -rlZ --include='*.xml' '<id name=' "$B/lib" | xargs -0r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
grep -rlZ --include='*.xml' 'android:lStar' "$B/lib" | xargs -0r sed -i -e '/<attr name="android:lStar"\/>/d' -e 's/ android:lStar="[^"]*"//g'

extra=$(printf '%s\n' "${pkgs[@]}" | grep -vx -e "$PKG" -e '' | sort -u | paste -sd: -)
# Resource directories: the first -S wins; later ones are overlays (--auto-add-overlay).
aapt package -f -m --auto-add-overlay --non-constant-id -M "$MANIFEST" -S $MAIN/res "${res[@]}" \
  -I "$FW" -J "$B/gen" -F "$B/resources.ap_" --extra-packages "$extra" 2>&1 \
  | { grep -v 'nothing matches overlay file' || true; }

# androidx.core's code reads R.styleable.ColorStateListItem_android_lStar, dropped above:
# let it read the app-namespace lStar attribute that the same styleable also declares.
grep -rlZ 'int ColorStateListItem_lStar' "$B/gen" | xargs -0r sed -i -E \
  's/^( *)public static int ColorStateListItem_lStar *= *([0-9]+);/&\n\1public static int ColorStateListItem_android_lStar = \2;/'
find "$B/gen" -name R.java > "$B/r-sources.txt"
javac -nowarn -encoding UTF-8 -d target/classes @"$B/r-sources.txt"

cat > target/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/$MANIFEST
android_merged_assets=$B/assets
android_resource_apk=$B/resources.ap_
android_custom_package=$PKG
EOF
echo "android-res.sh: ${#pkgs[@]} AARs, $((${#res[@]} / 2)) with res/, R classes for $PKG and $(echo "$extra" | tr ':' '\n' | wc -l) AAR packages"
