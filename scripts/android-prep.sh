#!/usr/bin/env bash
# Android build steps that Maven has no plugin for: puts the AARs' classes on the class paths,
# links src/main/res with the AARs' resources through Debian's aapt (resources.ap_ for Robolectric)
# and compiles the R classes of the library packages and of the app.
set -euo pipefail
base=$1; out=$2
fw=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$fw" ]; then
    apt-get update -qq && apt-get install -y -qq aapt android-framework-res >/dev/null
fi
mkdir -p "$out/classes" "$out/test-classes" "$out/aar-x"
stamp="$out/aar-x/.done"
if [ ! -f "$stamp" ]; then
    for scope in compile test; do
        [ -d "$out/aars/$scope" ] || continue
        dest="$out/classes"; [ "$scope" = test ] && dest="$out/test-classes"
        for aar in "$out/aars/$scope"/*.aar; do
            name=$(basename "$aar" .aar); x="$out/aar-x/$name"
            rm -rf "$x"; mkdir -p "$x"; (cd "$x" && unzip -qo "$aar")
            [ -f "$x/classes.jar" ] && (cd "$dest" && unzip -qo "$x/classes.jar" -x 'META-INF/MANIFEST.MF')
            for lib in "$x"/libs/*.jar; do [ -f "$lib" ] && (cd "$dest" && unzip -qo "$lib" -x 'META-INF/MANIFEST.MF'); done
            [ "$scope" = compile ] && echo "$name" >> "$out/aar-x/main.list"
        done
    done
    touch "$stamp"
fi

# Resources of the app and of the main AARs, linked by aapt1.
res_args=(-S "$base/src/main/res"); pkgs=()
while read -r name; do
    x="$out/aar-x/$name"
    if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
        if [ ! -d "$x/res-fixed" ]; then
            cp -r "$x/res" "$x/res-fixed"
            find "$x/res-fixed" -name '*.xml' -exec sed -i -E \
                -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
                -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' \
                -e 's#android:lStar#android_lStar#g' {} +
        fi
        res_args+=(-S "$x/res-fixed")
    fi
    if [ -s "$x/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
    fi
done < "$out/aar-x/main.list"
gen="$out/generated-r"; rm -rf "$gen"; mkdir -p "$gen"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" \
    -I "$fw" -F "$out/resources.ap_" -J "$gen" --extra-packages "$extra"
# The app's R is src/main/java/cn/veltanix/nexcall/R.java (public.xml pins its ids): drop aapt's copy after checking it.
app_r="$gen/cn/veltanix/nexcall/R.java"
for f in $(grep -oE '[a-z_A-Z]+ = [0-9]+' "$base/src/main/java/cn/veltanix/nexcall/R.java" | sed 's/ = /=/'); do
    n=${f%%=*}; v=${f##*=}
    grep -qE "int $n *= *0x$(printf '%x' "$v");" "$app_r" || { echo "R.java id of $n differs from aapt's" >&2; exit 1; }
done
rm "$app_r"
find "$gen" -name R.java > "$out/r-sources.txt"
javac -nowarn -d "$out/classes" @"$out/r-sources.txt"
