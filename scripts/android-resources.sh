#!/bin/sh
# Puts the AARs that Maven copied to target/aar on the class paths (their classes.jar unpacked into
# target/classes, or target/test-classes for the test-only ones), builds the R classes of this
# manifest and of every AAR with aapt, and tells Robolectric where the manifest and resources are.
set -e
cd "$1"
gen=target/generated-sources/r
rm -rf target/aar-res "$gen" && mkdir -p target/aar-res "$gen" target/classes target/test-classes
res=""
packages=""
for aar in target/aar/*.aar; do
    name=$(basename "$aar" .aar)
    case "$name" in
        monitor-*|espresso-idling-resource-*) out=target/test-classes ;;
        *) out=target/classes ;;
    esac
    unzip -p "$aar" classes.jar > target/aar-res/classes.jar
    unzip -qo target/aar-res/classes.jar -d "$out"
    [ "$out" = target/classes ] || continue
    package=$(unzip -p "$aar" AndroidManifest.xml | sed -n 's/.*package="\([^"]*\)".*/\1/p' | head -n 1)
    packages="$packages${packages:+:}$package"
    if unzip -l "$aar" 'res/*' > /dev/null 2>&1; then
        unzip -qo "$aar" 'res/*' -d "target/aar-res/$name"
        res="$res -S target/aar-res/$name/res"
    fi
done
rm -f target/aar-res/classes.jar
aapt package -f -m --auto-add-overlay --non-constant-id --extra-packages "$packages" \
    -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F target/resources.ap_
mkdir -p target/test-classes/com/android/tools
cat > target/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=com.bradania.android.sdk
PROPERTIES
