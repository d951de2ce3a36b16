#!/bin/bash
# Run by Maven (generate-sources): puts the classes of every AAR copied to target/aars on the
# class path, builds R for the app and each AAR's package and the resource apk with Debian's aapt,
# and points Robolectric at that apk.
set -e
t=target
rm -rf $t/aar $t/r
mkdir -p $t/aar $t/r $t/classes $t/test-classes/com/android/tools
res=(-S src/main/res)
packages=
for aar in $t/aars/*.aar; do
    d=$t/aar/$(basename $aar .aar)
    unzip -qo $aar -d $d
    unzip -qo $d/classes.jar -d $t/classes
    packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
    # aapt 1 knows neither <id name=".."/> nor android:lStar (API 31).
    [ -f $d/res/values/values.xml ] && sed -i -e 's/<id name=\("[^"]*"\)\/>/<item type="id" name=\1\/>/' \
        -e '/"android:lStar"/d' $d/res/values/values.xml
    [ -d $d/res ] && res+=(-S $d/res)
done
aapt package -f -m --auto-add-overlay --extra-packages ${packages#:} -M src/main/AndroidManifest.xml \
    "${res[@]}" -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J $t/r -F $t/app.apk
# androidx.core reads ColorStateListItem_android_lStar: it takes the index of its own lStar.
sed -i 's/\(.*int ColorStateListItem_\)lStar\(.*\)/&\n\1android_lStar\2/' $(grep -rl ColorStateListItem_lStar $t/r)
javac -nowarn --release 8 -d $t/classes $(find $t/r -name R.java)
echo "android_resource_apk=$PWD/$t/app.apk" > $t/test-classes/com/android/tools/test_config.properties
