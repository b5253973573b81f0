#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (their classes.jar into the class folders) and
# links the app's resources with theirs into target/resources.ap_ and the R classes.
set -euo pipefail
cd target
rm -rf aar/x && mkdir -p aar/x generated-sources/r classes test-classes
res=() pkgs=()
for aar in aar/main/*.aar aar/test/*.aar; do
  dir=aar/x/$(basename "$aar" .aar)
  mkdir -p "$dir" && (cd "$dir" && jar xf "../../../$aar")
  out=classes; [[ $aar == aar/test/* ]] && out=test-classes
  [ -f "$dir/classes.jar" ] && (cd "$out" && jar xf "../$dir/classes.jar")
  [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] && res+=(-S "$dir/res")
  [ -s "$dir/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -A ../src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J generated-sources/r -F resources.ap_
