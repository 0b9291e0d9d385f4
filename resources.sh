#!/usr/bin/env bash
# Builds the Android side for Maven (run by the pom in generate-sources): puts the classes of the
# unpacked library aars on the class path, compiles the app's and the libraries' resources with
# Debian's aapt into R classes and a resource apk, and writes the config Robolectric reads.
# Argument: the library packages that get an R class, colon-separated.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf $t/libres $t/generated-sources/r
mkdir -p $t/aars $t/classes $t/test-classes/com/android/tools $t/libres $t/generated-sources/r

# target/aars.txt: the resolved aars as group:artifact:aar:version:scope:path, from the pom.
grep -oE ':(compile|test):/.*\.aar$' $t/aars.txt | while IFS=: read -r _ scope aar; do
    d=$t/aars/$(basename "$aar" .aar)
    [ -d "$d" ] || unzip -q -o "$aar" -d "$d"
    out=$t/classes
    [ $scope = test ] && out=$t/test-classes
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -o -q "$j" -x 'META-INF/*' -d $out; fi
    done
    if [ -d "$d/res" ]; then cp -r "$d/res" $t/libres/"$(basename "$d")"; fi
done

# aapt v1 fix-ups: <id> elements, format on android: attrs in styleables, undeclared @id uses.
find $t/libres -path '*/values*/*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"[^/]*/>#<item type="id" name="\1"/>#g' \
    -e 's#(<attr name="android:[^"]*"[^>]*) format="[^"]*"#\1#g' \
    -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
mkdir -p $t/libres/zz-ids/values
{
    echo '<resources>'
    grep -rhoE '@id/[A-Za-z0-9_]+' $t/libres | sort -u | sed -E 's#@id/(.*)#<item type="id" name="\1"/>#'
    echo '</resources>'
} > $t/libres/zz-ids/values/ids.xml

args=()
for r in $t/libres/*; do args+=(-S "$r"); done
[ -d src/main/assets ] && args+=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${args[@]}" \
    --extra-packages "$1" -J $t/generated-sources/r -F $t/resources.apk

cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.apk
android_custom_package=com.obledor.customkeykeyboard
EOF
