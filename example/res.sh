#!/bin/bash
# Packages the example app's resources as an app's build does: the app's res and assets, the library's
# res and the res of the AARs the library uses (aar-classes/target/aars) go into one resource apk, with
# the R classes of every package and the merged manifest; Robolectric finds them through
# com/android/tools/test_config.properties on the test class path.
set -e
cd "$(dirname "$0")"
T=target/app-res
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T && mkdir -p $T/aar $T/r target/test-classes/com/android/tools
# the app's manifest with the library's activities
sed -n '/<application>/,/<\/application>/p' ../library/AndroidManifest.xml | sed '1d;$d' > $T/library-activities.xml
awk -v lib=$T/library-activities.xml '/<\/application>/ { while ((getline l < lib) > 0) print l } { print }' \
    AndroidManifest.xml > $T/AndroidManifest.xml
RES="" PKGS=io.dcloud.uniapp:io.dcloud.uniapp.api.splash
for aar in ../aar-classes/target/aars/*.aar; do
    n=$(basename $aar .aar)
    # support-compat 28 holds the old support library's copy of androidx.core's resources
    [ $n = support-compat-28.0.0 ] && continue
    unzip -q -o $aar 'res/*' AndroidManifest.xml -d $T/aar/$n 2>/dev/null || true
    [ -n "$(ls $T/aar/$n/res 2>/dev/null)" ] || continue
    RES="$RES -S $T/aar/$n/res"
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $T/aar/$n/AndroidManifest.xml | head -1)"
done
# Debian's aapt is older than the AARs: <id> as <item type="id">, no format on android: attributes, and
# no android:lStar, which its framework-res (before API 31) lacks.
for v in $T/aar/*/res/values/values.xml; do
    sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' -e '/<attr name="android:lStar"\/>/d' $v
done
grep -rl 'android:lStar=' $T/aar | xargs -r sed -i 's/ android:lStar="[^"]*"//g'
aapt package -f -m --auto-add-overlay -M $T/AndroidManifest.xml -S res -S ../library/res $RES -A assets \
    -I $FRAMEWORK --extra-packages $PKGS -J $T/r -F $T/resources.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/$T/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=io.dcloud.uniapp.example
PROPS
