#!/usr/bin/env bash
# Unpacks the AAR libraries that Maven copied to target/aar, puts their classes on the class path
# (target/classes, or target/test-classes for test-only ones), links the app's and the libraries'
# resources with aapt into target/resources.ap_ and R.java, and writes Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")/.."
FRAMEWORK=${1:-/usr/share/android-framework-res/framework-res.apk}
T=target
rm -rf $T/aar/idnames $T/aar/unpacked $T/aar/ids $T/aar/assets $T/generated-sources/r
mkdir -p $T/aar/unpacked $T/aar/ids/values $T/aar/assets $T/classes $T/test-classes/com/android/tools \
    $T/generated-sources/r $T/tmp

resdirs=() packages=()
for aar in $T/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/unpacked/$name
    unzip -q -o "$aar" -d "$dir"
    out=$T/test-classes
    [ -f $T/aar/main/$name.aar ] && out=$T/classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d $out
    done
    [ -d "$dir/assets" ] && cp -r "$dir/assets/." $T/aar/assets/
    if [ -d "$dir/res" ]; then
        # aapt 1 lacks three aapt2-only forms: <id name=.../>, format= on android: attributes and
        # ids used before they are declared (all ids of R.txt are declared below).
        find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
            -e 's#<id name="([^"]*)"[^>]*/>#<item type="id" name="\1"/>#g' \
            -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
            -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
        resdirs+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        { grep '^int id ' "$dir/R.txt" || true; } | cut -d' ' -f3 >> $T/aar/idnames
    fi
done
{
    echo '<resources>'
    sort -u $T/aar/idnames | sed 's#.*#<item type="id" name="&"/>#'
    echo '</resources>'
} > $T/aar/ids/values/ids.xml
[ -d src/main/assets ] && cp -r src/main/assets/. $T/aar/assets/

aapt package -f -m --auto-add-overlay -I "$FRAMEWORK" -M src/main/AndroidManifest.xml \
    -S src/main/res -S $T/aar/ids "${resdirs[@]}" -A $T/aar/assets \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J $T/generated-sources/r -F $T/resources.ap_

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.zalmelix.ednforparents
EOF
