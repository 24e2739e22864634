#!/bin/bash
# Builds the app's resources with Debian's aapt: R.java for the app and for every library package
# that has an R, and the resource apk that Robolectric reads. The libraries' AARs (copied to
# target/aars by the pom) are unpacked, and their classes put next to the app's classes.
# Usage: resources.sh <target directory>
set -euo pipefail
cd "$(dirname "$0")/../.."
target=$1
framework=/usr/share/android-framework-res/framework-res.apk

res=()
packages=()
for file in "$target"/aars/*.aar; do
    aar=$target/aar/$(basename "$file" .aar)
    rm -rf "$aar"
    mkdir -p "$aar" "$target/classes"
    unzip -qqo "$file" 'classes.jar' 'res/*' 'AndroidManifest.xml' 'R.txt' -d "$aar" 2>/dev/null || [ $? -eq 11 ]
    if [ -f "$aar/classes.jar" ]; then
        unzip -qqo "$aar/classes.jar" -x 'META-INF/*' -d "$target/classes"
    fi
    # API 29's aapt does not know android:lStar (androidx.core declares it); a local attribute keeps
    # the R field that core's classes read. It also reads ids only in their <item type="id"> form.
    if [ -f "$aar/res/values/values.xml" ]; then
        sed -i -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' \
            -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' "$aar/res/values/values.xml"
    fi
    if [ -d "$aar/res" ]; then
        res+=(-S "$aar/res")
    fi
    if [ -s "$aar/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
    fi
done

mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay \
    --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -I "$framework" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.renrino.jukebox
PROPERTIES
