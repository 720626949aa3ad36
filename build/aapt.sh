#!/usr/bin/env bash
# Run by the pom at generate-sources, in target/: unpacks the AARs that Maven copied to aars/ and
# test-aars/, puts their classes into classes/ (test-classes/), and makes R.java and resources.ap_
# with Debian's aapt from the app's resources and the AARs' resources.
set -e
basedir=$1
rm -rf aar-x generated-sources/r
mkdir -p aar-x generated-sources/r classes test-classes
pkgs=''
res=''
for a in aars/*.aar test-aars/*.aar; do
    [ -f "$a" ] || continue
    d=aar-x/$(basename "$a" .aar)
    unzip -q -o "$a" -d "$d"
    case $a in aars/*) out=classes ;; *) out=test-classes ;; esac
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -q -o "$j" -d "$out" -x 'META-INF/*'; fi
    done
    [ $out = classes ] || continue
    if [ -d "$d/res" ]; then
        # aapt v1 does not know the <id name="x"/> shorthand
        find "$d/res" -path '*/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)"[ ]*/>#<item type="id" name="\1"/>#g' {} +
        res="$res -S $d/res"
    fi
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
aapt package -f -m --auto-add-overlay -M "$basedir/src/main/AndroidManifest.xml" -S "$basedir/src/main/res" $res \
    -A "$basedir/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "${pkgs#:}" -J generated-sources/r -F resources.ap_
