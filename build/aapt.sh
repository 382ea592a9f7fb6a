#!/bin/sh
# Unpacks the support library AARs (classes.jar into the class folder) and links src/main/res with
# their res/ folders through aapt, writing R.java and the resource package Robolectric reads.
set -e
out="$1"; base="$2"
mkdir -p "$out/aar" "$out/classes" "$out/generated-sources/r"
res="-S $base/src/main/res"; packages=""
for aar in "$out"/aars/*.aar; do
  dir="$out/aar/$(basename "$aar" .aar)"
  rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then (cd "$out/classes" && unzip -q -o "$dir/classes.jar" -x 'META-INF/*' || [ $? -eq 11 ]); fi
  if [ -d "$dir/res" ]; then res="$res -S $dir/res"; fi
  packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" $res -A "$base/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${packages#:}" \
  -J "$out/generated-sources/r" -F "$out/resources.ap_"
