#!/usr/bin/env bash
# Run by pom.xml before compiling: puts the classes of the AARs in target/aars in target/classes,
# makes R and the resource APK with aapt, and tells Robolectric where they are.
set -e
t=target res=(-S src/main/res) pkgs=()
for aar in $t/aars/*.aar; do
    d=$t/aar/$(basename $aar .aar)
    rm -rf $d && mkdir -p $d && unzip -qo $aar -d $d
    [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d $t/classes
    [ -n "$(ls -A $d/res 2>/dev/null)" ] || continue
    pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
    # support-compat's attrs clash with androidx.core's; its R still comes from --extra-packages.
    [[ $d == *support-compat* ]] || res+=(-S $d/res)
done
mkdir -p $t/generated-sources/r $t/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J $t/generated-sources/r -F $t/resources.apk
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.caltenex.ymupgrade\n' \
    "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.apk" > $t/test-classes/com/android/tools/test_config.properties
