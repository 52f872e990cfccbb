#!/bin/bash
# Packages the example app's resources as an app's build does: the library's res and the res of the AARs
# it uses go through the library's own aapt_r.py, so their ids are those of the R classes in the
# library's jar; the app's manifest (with the library's activities merged in) and its assets come with
# them. Robolectric finds the package and the manifest through com/android/tools/test_config.properties.
set -e
cd "$(dirname "$0")"
T=$PWD/target/app-res
rm -rf $T && mkdir -p $T/app target/test-classes/com/android/tools
sed -n '/<application>/,/<\/application>/p' ../library/AndroidManifest.xml | sed '1d;$d' > $T/library-activities.xml
awk -v lib=$T/library-activities.xml '/<\/application>/ { while ((getline l < lib) > 0) print l } { print }' \
    AndroidManifest.xml > $T/app/AndroidManifest.xml
ln -s $PWD/../library/res $T/app/res
(cd $T/app && python3 $OLDPWD/../library/aapt_r.py $OLDPWD/../aar-classes/target/aars $T/aar $T/r \
    $T/resources.ap_ /usr/share/android-framework-res/framework-res.apk)
aapt add -v $T/resources.ap_ $(find assets -type f) > /dev/null
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$T/app/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=io.dcloud.uniapp.example
PROPS
