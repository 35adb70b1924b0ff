#!/bin/sh
# Run by Maven at generate-sources, after the AARs are copied to target/aar: puts their classes on the
# class path (target/classes), links the app's and the AARs' resources with Debian's aapt into
# target/resources.ap_ for Robolectric, and compiles the AndroidX R classes that the AARs' code reads.
set -e
t=target
rm -rf $t/aar-x $t/gen
mkdir -p $t/aar-x $t/gen $t/classes
res="" pkgs=""
for a in $t/aar/*.aar; do
    d=$t/aar-x/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $t/classes; done
    if [ -d "$d/res" ]; then
        # aapt v1 takes neither <id name=".."/> nor the API 31 attribute android:lStar.
        find "$d/res" -name '*.xml' -exec sed -i \
            -e 's/<id name=/<item type="id" name=/g' \
            -e 's/"android:lStar"/"android_lStar" format="float"/g' {} +
        res="$res -S $d/res"
    fi
    if [ -s "$d/R.txt" ]; then
        pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
    fi
done
aapt package -f -m -J $t/gen -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_ \
    --auto-add-overlay --extra-packages "${pkgs#:}"
# The app's own R.java is committed; only the AndroidX ones are compiled.
javac -nowarn -d $t/classes $(find $t/gen -name R.java ! -path '*/store/mixapps/*')
