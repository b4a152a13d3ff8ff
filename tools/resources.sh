#!/usr/bin/env bash
# Android resource step of the Maven build (generate-sources): unpacks the AAR dependencies,
# compiles res/ and assets/ with aapt 1 into target/resources.ap_ and the R classes, and writes
# Robolectric's test_config.properties. Arguments: project dir, build dir.
set -euo pipefail
base=$1; target=$2
aar=$target/aar; exploded=$aar/exploded; stamp=$aar/stamp
main_list=$(cat "$aar/main.txt"); all_list=$(cat "$aar/all.txt")

newer=$(find "$base/src/main/AndroidManifest.xml" "$base/src/main/res" "$base/src/main/assets" \
  "$aar/main.txt" "$aar/all.txt" "$0" -newer "$stamp" 2>/dev/null | head -1 || true)
if [ -f "$stamp" ] && [ -z "$newer" ] && [ -d "$target/classes/androidx" ]; then
  echo "android resources up to date"; exit 0
fi

rm -rf "$exploded"; mkdir -p "$exploded" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res_dirs=(); packages=(com.rallaria.linkbell.sdk)
IFS=: read -r -a all_aars <<< "$all_list"
for f in "${all_aars[@]}"; do
  name=$(basename "$f" .aar)-$(printf '%s' "$f" | md5sum | cut -c1-6)
  dir=$exploded/$name
  unzip -q -o "$f" -d "$dir"
  case ":$main_list:" in *":$f:"*) dest=$target/classes ;; *) dest=$target/test-classes ;; esac
  echo "$dest" > "$dir/dest.txt"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    { grep -rl '<id name=' "$dir/res" || true; } | xargs -r sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g'
    res_dirs+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    packages+=("$pkg")
  fi
done

assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$base/src/main/res" "${res_dirs[@]}" "${assets[@]}" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  --output-text-symbols "$aar"
# The permission class that aapt writes from the manifest is kept by hand in the sources.
rm -f "$target/generated-sources/r/com/rallaria/bestHome/Manifest.java"

# A symbol that an AAR's classes read from its R but the merged R lacks would fail at run time.
awk '{print $2" "$3}' "$aar/R.txt" | sort -u > "$aar/merged.syms"
for dir in "$exploded"/*; do
  [ -s "$dir/R.txt" ] || continue
  missing=$(awk '{print $2" "$3}' "$dir/R.txt" | sort -u | comm -23 - "$aar/merged.syms" | tr ' ' '.')
  [ -n "$missing" ] || continue
  names=$(sed 's/.*\.//' <<< "$missing")
  files=$(unzip -Z1 "$dir/classes.jar" | grep '\.class$' | sed "s|^|$(cat "$dir/dest.txt")/|" | xargs -r grep -lawF "$names" || true)
  used=""
  [ -z "$files" ] || used=$(javap -c -p $files 2>/dev/null | grep -o '[A-Za-z0-9_/$]*/R\$[a-z]*\.[A-Za-z0-9_]*' | grep -v '^android/' | sed 's/.*R\$//' | sort -u | grep -xF "$missing" || true)
  [ -z "$used" ] || { echo "resources missing, used by $(basename "$dir"): $used" >&2; exit 1; }
  echo "note: $(basename "$dir") lists $(wc -w <<< "$missing") symbols that its classes do not use and this build lacks"
done

mkdir -p "$target/tmp" "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<CONF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.rallaria.bestHome
CONF
touch "$stamp"
