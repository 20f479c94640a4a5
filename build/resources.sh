#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes onto the class path, res/ for aapt), compiles the app's and the libraries'
# resources with Debian's aapt into the resource APK that Robolectric loads, and compiles the R classes.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar $T/classes $T/gen $T/classes/com/android/tools
# The files of src/main/java and the stand-ins of stubs/
# (stubs/server is the stub servers' code, compiled with the tests)
rm -rf $T/app-src; mkdir -p $T/app-src
(cd src/main/java && find . -name '*.kt' -o -name '*.java') | sed 's#^\./#src/main/java/#' | while read -r f; do mkdir -p "$T/app-src/$(dirname "$f")"; cp "$f" "$T/app-src/$f"; done
if [ -d stubs ]; then (cd stubs && find . \( -name '*.kt' -o -name '*.java' \) ! -path './server/*' -exec cp --parents {} ../$T/app-src/ \;); fi
if [ ! -f $T/aar/.done ]; then
  for a in $T/aars/*.aar; do
    d=$T/aar/$(basename "$a" .aar)
    rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $T/classes
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d $T/classes; done
    if [ -d "$d/res" ]; then
      # What aapt 1 can't read in newer AARs
      find "$d/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?' -exec rm -rf {} +
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]*")\s+format="[^"]*"#\1#g' -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
      find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#="@id/#="@+id/#g' {} +
    fi
  done
  touch $T/aar/.done
fi
stamp=$(cat src/main/AndroidManifest.xml $(find src/main/res src/main/assets -type f 2>/dev/null | sort) | md5sum | cut -d' ' -f1)
if [ "$(cat $T/gen/.stamp 2>/dev/null)" != "$stamp" ]; then
  res=(-S src/main/res); pk=cz.jalmevel.et_kutils
  for d in $T/aar/*/; do
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      res+=(-S "$d/res")
      p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2); pk="$pk:$p"
    fi
  done
  assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
  rm -rf $T/gen/r; mkdir -p $T/gen/r
  aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -I $FW "${res[@]}" "${assets[@]}" \
    -J $T/gen/r --extra-packages "$pk" --custom-package cz.jalmevel.cityguide -F $T/resources.ap_
  find $T/gen/r -name '*.java' > $T/gen/r.list
  javac -nowarn -encoding UTF-8 -d $T/classes @$T/gen/r.list
  echo "$stamp" > $T/gen/.stamp
fi
cat > $T/classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=cz.jalmevel.cityguide
P
