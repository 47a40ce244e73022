#!/usr/bin/env bash
# Build step run by Maven (generate-sources): fetches Capacitor Android from npm, unpacks the AARs
# that Maven copied to target/aar (classes into target/classes, resources beside them), and links
# all resources with Debian's aapt into target/resources.ap_ and target/gen (R classes).
set -euo pipefail
T=target
mkdir -p $T/capacitor $T/classes $T/gen
if [ ! -d $T/capacitor/package ]; then
  (cd $T/capacitor && npm pack --silent @capacitor/android@7.6.10 && tar xzf capacitor-android-7.6.10.tgz)
fi
CAP=$T/capacitor/package/capacitor/src/main
res=(-S src/main/res -S $CAP/res)
pkgs=com.getcapacitor.android
for aar in $T/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && unzip -q -o "$aar" classes.jar AndroidManifest.xml 'res/*' -d "$d" 2>/dev/null || true
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -x 'META-INF/*' -d $T/classes
  if [ -d "$d/res" ]; then
    # aapt v1 knows neither <id name=...> in values nor the API 31 attribute lStar.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
    res+=(-S "$d/res")
  fi
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
done
mkdir -p $T/assets && cp $CAP/assets/* src/main/assets/* $T/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A $T/assets \
  -F $T/resources.ap_ -J $T/gen --extra-packages "$pkgs"
# The committed R.java is the app's own R; the generated twin would clash with it.
rm -f $T/gen/au/com/almera/connect/R.java
