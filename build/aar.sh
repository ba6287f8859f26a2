#!/bin/bash
# Unpacks the AARs that Maven copied to target/aars (classes into target/classes, resources into
# target/aar-res), then has Debian's aapt make R for this project and each library and the resource
# apk that Robolectric loads (named in com/android/tools/test_config.properties).
set -e
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes/com/android/tools" "$T/generated-sources/r"
if [ ! -f "$T/aar-res/.done" ] || [ -n "$(find "$T/aars" -newer "$T/aar-res/.done" -name '*.aar')" ]; then
  rm -rf "$T/aar-res" "$T/aar-tmp"
  mkdir -p "$T/aar-res"
  for aar in "$T"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    d="$T/aar-tmp/$name"
    mkdir -p "$d"
    unzip -q -o "$aar" classes.jar AndroidManifest.xml 'res/*' -d "$d" 2>/dev/null || true
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$T/classes"
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # Debian's aapt is Android 10's: no <id name=…/> shorthand, no android:lStar.
      find "$d/res" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#[[:space:]]android:lStar="[^"]*"##g' \
        -e '/<attr name="android:lStar"/d' {} +
      mv "$d/res" "$T/aar-res/$name"
      sed -n -E 's/.*package="([^"]*)".*/\1/p' "$d/AndroidManifest.xml" | head -1 > "$T/aar-res/$name.package"
    fi
  done
  rm -rf "$T/aar-tmp"
  touch "$T/aar-res/.done"
fi
RES=()
[ -d src/main/res ] && RES+=(-S src/main/res)
PACKAGES=com.bratetix.sdk.media
for r in "$T"/aar-res/*/; do
  RES+=(-S "$r")
  PACKAGES="$PACKAGES:$(cat "${r%/}.package")"
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${RES[@]}" \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" --extra-packages "$PACKAGES" -F "$T/resources.ap_"
cat > "$T/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.bratetix.sdk.web
PROPS
# The cpufeatures stand-in that CpuInfo loads, built for this machine; surefire puts target/native
# on java.library.path.
JDK=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$T/native"
if [ stubs/cpufeatures/cpufeatures.c -nt "$T/native/libcpufeatures.so" ]; then
  gcc -shared -fPIC -O2 -I"$JDK/include" -I"$JDK/include/linux" \
    -o "$T/native/libcpufeatures.so" stubs/cpufeatures/cpufeatures.c
fi
