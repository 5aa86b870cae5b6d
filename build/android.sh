#!/bin/bash
# Does for Maven what Gradle's Android plugin would: puts the classes of the AARs that
# maven-dependency-plugin copied to target/aar into target/classes, and packs the app's resources
# with the AARs' into target/app.ap_ with Debian's aapt, keeping the ids of the app's R.java.
# The R classes of the AARs' packages go to target/generated-sources/r; Robolectric finds the
# manifest and the resources through test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
X=$T/aar-x
GEN=$T/res-gen
RJAVA=src/main/java/eu/obdalia/merge/R.java

# The AARs: classes, and res rewritten where Debian's aapt 1 reads aapt2 syntax otherwise
mkdir -p $X $T/classes
for aar in $T/aar/*.aar; do
    d=$X/$(basename "$aar" .aar)
    [ -d "$d" ] && continue
    mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    unzip -q -o "$d/classes.jar" -d $T/classes
    for jar in "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d $T/classes
    done
    [ -d "$d/res" ] || continue
    rm -rf "$d"/res/*-v3[0-9]
    find "$d/res" -name '*.xml' -path '*/values*' -exec perl -0pi -e '
        s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
        s/<attr (?:format="[^"]*" )?(name="android:[^"]+")(?: format="[^"]*")?/<attr $1/g;
        s/<dimen name="([^"]+)">([^<]*%)<\/dimen>/<item type="dimen" format="fraction" name="$1">$2<\/item>/g;
    ' {} +
done
rm -f $T/classes/META-INF/MANIFEST.MF

# public.xml pins the ids of R.java for what src/main/res defines; ids.xml declares the ids that
# the AARs' R.txt name, so that a reference before its definition resolves.
mkdir -p $GEN/values
defined() { # type name
    case $1 in
        string|color|style|dimen|array) grep -qs "name=\"$2\"" src/main/res/values*/*.xml ;;
        id) grep -rqs -e "@+id/$2\"" -e "type=\"id\" name=\"$2\"" src/main/res ;;
        *) ls src/main/res/$1*/"$2".* >/dev/null 2>&1 ;;
    esac
}
{
    echo '<?xml version="1.0" encoding="utf-8"?>'
    echo '<resources>'
    awk '/static final class/ { type = $5 }
         /public static int/ { sub(/;/, "", $6); printf "%s %s %d\n", type, $4, $6 }' $RJAVA |
    while read -r type name id; do
        [ $type = style ] && name=${name//_/.}
        defined $type $name || continue
        printf '    <public type="%s" name="%s" id="0x%08x"/>\n' $type $name $id
        [ $type = id ] && printf '    <item type="id" name="%s"/>\n' $name
    done
    echo '</resources>'
} > $GEN/values/public.xml
{
    echo '<?xml version="1.0" encoding="utf-8"?>'
    echo '<resources>'
    cat $X/*/R.txt | awk '$2 == "id" { print $3 }' | sort -u | grep -vxF -f <(grep -o 'type="id" name="[^"]*"' $GEN/values/public.xml | cut -d'"' -f4) |
        sed 's/.*/    <item type="id" name="&"\/>/'
    echo '</resources>'
} > $GEN/values/ids.xml

# aapt: every AAR res folder, and an R class for every AAR package whose R.txt is not empty
resdirs=() packages=()
for d in $X/*/; do
    [ -d "$d/res" ] && resdirs+=(-S "$d/res")
    [ -s "$d/R.txt" ] && packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done
rm -rf $T/generated-sources/r
mkdir -p $T/generated-sources/r
aapt package -f --auto-add-overlay --no-version-vectors -m \
    -M src/main/AndroidManifest.xml -S src/main/res -S $GEN "${resdirs[@]}" \
    -I $FRAMEWORK -F $T/app.ap_ -J $T/generated-sources/r \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm $T/generated-sources/r/eu/obdalia/merge/R.java

# Check that aapt gave every pinned resource its id
aapt dump resources $T/app.ap_ | grep -oE 'spec resource 0x[0-9a-f]+ eu\.obdalia\.merge:[a-z]+/[^:]+' |
    awk '{ print $3, $4 }' | sed 's/eu\.obdalia\.merge://' | sort > $T/ids-out.txt
grep -o 'type="[a-z]*" name="[^"]*" id="[^"]*"' $GEN/values/public.xml |
    awk -F'"' '{ print $6, $2 "/" $4 }' | sort > $T/ids-pinned.txt
missing=$(comm -23 $T/ids-pinned.txt $T/ids-out.txt)
if [ -n "$missing" ]; then
    echo "aapt did not keep these ids of R.java:"; echo "$missing"; exit 1
fi

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/app.ap_
android_custom_package=eu.obdalia.merge
EOF
