#!/usr/bin/env bash
# Packages src/main/res with the AARs' res (exploded by the androidx module) through Debian's aapt 1
# into target/resources.ap_, writes the library packages' R classes to target/generated-sources/r
# (the app's own R stays the committed src/main/java/.../R.java, whose ids res/values/public.xml pins)
# and tells Robolectric where the manifest and resources are (com/android/tools/test_config.properties).
set -euo pipefail
app=$(cd "$(dirname "$0")" && pwd)
root=$(dirname "$app")
target=$app/target
gen=$target/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen" "$target/test-classes/com/android/tools"

res=(-S "$root/src/main/res")
packages=()
for aar in "$root"/androidx/target/exploded/*/; do
    [ -d "$aar/res" ] || continue
    res+=(-S "$aar/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$root/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    "${res[@]}" -J "$gen" -F "$target/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm "$gen/ev/mana/stetick/android/R.java"
# android:lStar is newer than aapt's framework: androidx.core reads its slot under this name.
sed -i -E 's/^(\s*)public static int ColorStateListItem_lStar = (.*);$/&\n\1public static int ColorStateListItem_android_lStar = \2;/' \
    "$gen/androidx/core/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=ev.mana.stetick.android
PROPS
