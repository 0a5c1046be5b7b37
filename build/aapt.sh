#!/usr/bin/env bash
# Compiles src/main/res with every unpacked AAR's res/ into the resources package Robolectric reads,
# writes the libraries' R classes, and the test_config.properties that points Robolectric at them.
# Usage: aapt.sh <where to unpack the AARs> <generated sources> <target dir> <framework-res.apk>
set -euo pipefail
aars=$1 gen=$2 target=$3 framework=$4
root=$(cd "$(dirname "$0")/.." && pwd)
rm -rf "$gen" "$aars" && mkdir -p "$gen" "$aars" "$target/test-classes/com/android/tools"
for f in "$target"/aar-files/*.aar; do
  python3 -m zipfile -e "$f" "$aars/$(basename "$f" .aar)"
done
python3 "$root/build/public.py"
args=() pkgs=()
for d in "$aars"/*/; do
  [ -d "$d/res" ] && args+=(-S "$d/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m -J "$gen" -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${args[@]}" \
  -A "$root/src/main/assets" --auto-add-overlay --extra-packages "$extra" -I "$framework" -F "$target/resources.ap_"
# src/main/java holds the app's own R.java
rm -f "$gen/com/mivevex/app3/R.java"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=com.mivevex.app3
PROPS
