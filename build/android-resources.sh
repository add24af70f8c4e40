#!/usr/bin/env bash
# Resource step of the Maven build (generate-sources): unpacks the AARs that
# maven-dependency-plugin copied to target/aar, compiles the app's res, Capacitor's
# res and assets and every AAR's res with Debian's aapt into target/resources.ap_
# (read by Robolectric), writes the libraries' R classes to
# target/generated-sources/aapt, and puts the AARs' classes into target/classes.
# The app's own R.java (src/main/java) stays: res/values/public.xml pins its ids.
set -euo pipefail
capacitor="$1"
target=target
unpacked="$target/aar-unpacked"
gen="$target/generated-sources/aapt"
rm -rf "$unpacked" "$gen"
mkdir -p "$unpacked" "$gen" "$target/classes"

res_args=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in "$target"/aar/*.aar; do
  dir="$unpacked/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    # Jars without a META-INF folder make unzip warn that the exclusion matched nothing.
    [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$target/classes" 2> >(grep -v 'excluded filename not matched' >&2)
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 rejects <id name="x"/> in values; the same id as an item passes.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
    res_args+=(-S "$dir/res")
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  fi
done

aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  "${res_args[@]}" -A "$capacitor/assets" \
  -J "$gen" --extra-packages "$packages" -F "$target/resources.ap_"

# The app's R is its own source file.
rm -rf "$gen/ru/talrenia/app"
