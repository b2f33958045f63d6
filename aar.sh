#!/usr/bin/env bash
# Build step (run by Maven): unpacks the AARs copied to target/aar, puts their classes in
# target/classes and links the app's and their resources with Debian's aapt into
# target/resources.ap_, with R classes for the libraries in target/gen. The app's R.java is
# committed, and res/values/public.xml keeps its ids.
set -euo pipefail
rm -rf target/aar-x target/gen
mkdir -p target/aar-x target/gen target/classes
res=() pkgs=()
for aar in target/aar/*.aar; do
  d=target/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d target/classes
  [ -d "$d/res" ] || continue
  # aapt v1 does not know the <id name="…"/> tag.
  find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
  res+=(-S "$d/res")
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -J target/gen -F target/resources.ap_
rm target/gen/com/brivolix/shuo/R.java
