#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, then builds the resource apk and the
# libraries' R classes with aapt. The app's own R is the committed R.java.
set -euo pipefail
t=target
res=() pkgs=()
rm -rf $t/gen $t/aar-x
mkdir -p $t/gen $t/aar-x $t/classes/com/android/tools
for aar in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    # aapt1 rejects <id name="x"/> in values.
    sed -i 's/<id name=/<item type="id" name=/' "$d"/res/values*/*.xml
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_ -J $t/gen \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm $t/gen/ru/telrovio/app/R.java
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=ru.telrovio.app\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" > $t/classes/com/android/tools/test_config.properties
