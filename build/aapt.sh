#!/usr/bin/env bash
# Generates R (target/generated-sources/r) and target/resources.ap_ with Debian's aapt 1.
# Each AAR is unpacked once into target/aars: its jars go to target/classes, its res/ is patched for aapt 1.
set -euo pipefail
framework="$1"
out=target; aars="$out/aars"; mkdir -p "$aars" "$out/classes" "$out/generated-sources/r"
stamp="$out/aapt.stamp"
if [ -f "$stamp" ] && [ -z "$(find src/main/res src/main/assets src/main/AndroidManifest.xml "$out/aars.txt" -newer "$stamp" 2>/dev/null | head -1)" ]; then
  exit 0
fi
res_args=(); pkgs=()
IFS=":" read -ra files < "$out/aars.txt" || true
for aar in "${files[@]}"; do
  [ -n "$aar" ] || continue
  name=$(basename "$aar" .aar); dir="$aars/$name"
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && { unzip -q -o "$jar" -d "$out/classes" -x 'META-INF/*' >/dev/null || [ $? -eq 11 ]; }
    done
    [ -d "$dir/res" ] && python3 build/patch_res.py "$dir/res"
    touch "$dir/.done"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=':'; echo "${pkgs[*]}")
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  "${assets[@]}" -I "$framework" --extra-packages "$extra" -J "$out/generated-sources/r" -F "$out/resources.ap_"
touch "$stamp"
