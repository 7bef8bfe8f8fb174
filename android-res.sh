#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): unpacks the AndroidX AARs that the
# dependency plugin copied to target/aar, makes R.java and target/resources.ap_ with Debian's aapt,
# and puts the AARs' classes into target/classes (test-only AARs into target/test-classes).
set -euo pipefail
out=target/aar-unpacked
rm -rf "$out" target/generated-sources/r
mkdir -p "$out" target/generated-sources/r target/classes target/test-classes

res_args=() packages=()
for kind in main test; do
    classes=target/classes
    [ "$kind" = test ] && classes=target/test-classes
    for aar in target/aar/"$kind"/*/*.aar; do
        dir="$out/$kind/$(basename "$aar" .aar)"
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/*'
        done
        if [ "$kind" = main ] && [ -d "$dir/res" ]; then
            # aapt v1 reads <item type="id"/>, not aapt2's short <id/>.
            find "$dir/res" -path '*/values*/*.xml' -exec \
                sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
            res_args+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/r -F target/resources.ap_ --extra-packages "$extra"
