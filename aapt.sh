#!/usr/bin/env bash
# Build step, run by Maven in generate-sources: unpacks the AARs' classes for the class paths,
# packs the resources and assets with Debian's aapt into target/resources.ap_, and tells
# Robolectric where that apk is.
set -euo pipefail
t=target
rm -rf $t/aar/x $t/generated-sources/aapt
mkdir -p $t/aar/x $t/classes $t/test-aar-classes $t/test-classes/com/android/tools $t/generated-sources/aapt
res=()
pkgs=()
for scope in main test; do
    out=$t/classes
    # beside test-classes, where surefire would scan them for tests
    [ $scope = test ] && out=$t/test-aar-classes
    for aar in $t/aar/$scope/*.aar; do
        # test/ holds the main AARs too: only the test-only ones go to test-classes
        if [ $scope = test ] && [ -f $t/aar/main/"$(basename "$aar")" ]; then continue; fi
        x=$t/aar/x/$(basename "$aar" .aar)
        unzip -qo "$aar" -d "$x"
        for jar in "$x"/classes.jar "$x"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
        done
        if [ $scope = main ]; then
            pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml")")
            if [ -d "$x/res" ]; then
                # aapt v1 reads aapt2's <id name="x"/> only as <item type="id" name="x"/>
                find "$x/res" -path '*/values*/*.xml' -exec sed -i 's/<id /<item type="id" /g' {} +
                res+=(-S "$x/res")
            fi
        fi
    done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -F $t/resources.ap_ -J $t/generated-sources/aapt \
    --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)"
# these two R classes are committed in src/main/java
rm $t/generated-sources/aapt/com/telnevel/agdisplays/R.java $t/generated-sources/aapt/androidx/fragment/R.java
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.telnevel.agdisplays
END
