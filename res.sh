#!/usr/bin/env bash
# Does for Maven what the Android Gradle plugin does for a Capacitor app: unpacks the AARs that
# pom.xml copied to target/aars (classes onto the class path, res into the merge), compiles the app's,
# Capacitor's and the AARs' resources with Debian's aapt into target/resources.apk with the libraries'
# R classes, and tells Robolectric where the manifest and that APK are.
set -euo pipefail
cd "$(dirname "$0")"
T=target
CAPACITOR=node_modules/@capacitor/android/capacitor/src/main
rm -rf $T/aars/unpacked $T/generated-sources/r
mkdir -p $T/aars/unpacked $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res=(-S src/main/res -S $CAPACITOR/res)
packages=com.getcapacitor.android
for aar in $T/aars/*/*.aar; do
    dir=$T/aars/unpacked/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    out=$T/classes
    [[ $aar == $T/aars/test/* ]] && out=$T/test-classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d $out; fi
    done
    if [[ $out == $T/classes && -d $dir/res ]]; then
        # aapt v1 takes neither the short <id name=".."/> form nor API 31's android:lStar.
        find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=:$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $CAPACITOR/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r --extra-packages "$packages" -F $T/resources.apk
# The app's own R is src/main/java/com/welnerix/redsky/R.java.
rm $T/generated-sources/r/com/welnerix/redsky/R.java
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.apk
android_custom_package=com.welnerix.redsky
PROPS
