#!/usr/bin/env bash
# Called by Maven (pom.xml, generate-sources): unpacks the AARs that copy-dependencies put in
# target/aar, puts their classes into target/classes, links the app's and the AARs' resources with
# aapt into R.java and target/resources.ap_, and tells Robolectric where those are.
set -euo pipefail
out=target
rm -rf "$out/aar-x"
mkdir -p "$out/aar-x" "$out/classes" "$out/generated-sources/r" "$out/test-classes/com/android/tools"
res=(-S src/main/res)
pkgs=()
for aar in "$out"/aar/*.aar; do
    dir="$out/aar-x/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out/classes" -x 'META-INF/*'; fi
    done
    if [ -d "$dir/res" ]; then
        # aapt1 rejects <id name="X"/> and format= on android: attributes inside styleables.
        for xml in "$dir"/res/values*/*.xml; do
            perl -pi -e 's{<id name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
                s{(<attr\b[^>]*>)}{my $t = $1; $t =~ s/\s+format="[^"]*"// if $t =~ /name="android:/; $t}ge' "$xml"
        done
        res+=(-S "$dir/res")
        pkgs+=("$(perl -ne 'print $1 if /package="([^"]+)"/' "$dir/AndroidManifest.xml")")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J "$out/generated-sources/r" -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$out/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.dortato.cuckoocalibration
PROPS
