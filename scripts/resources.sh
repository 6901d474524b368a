#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): puts the classes of every AAR that Maven unpacked
# copied into target/aar on the class path (target/classes), links the app's res/ with the AARs' res/
# through Debian's aapt, and writes R for the app and every library package, plus the resource
# APK and test_config.properties that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "resources.sh: needs apt packages aapt and android-framework-res" >&2; exit 1; }
mkdir -p $T/classes $T/generated-sources/r $T/aar-res
stamp=$T/aar-res/.stamp
if [ "$(ls $T/aar/*.aar)" != "$(cat $stamp 2>/dev/null)" ]; then
  for a in $T/aar/*.aar; do
    d=$T/aar/$(basename "$a" .aar)
    rm -rf "$d" && mkdir -p "$d" && unzip -qo "$a" 'classes.jar' 'libs/*' 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || true
  done
  for d in $T/aar/*/; do
    name=$(basename "$d")
    for j in "$d"classes.jar "$d"libs/*.jar; do
      [ -f "$j" ] && { unzip -qo "$j" -x 'META-INF/*' -d $T/classes 2>/dev/null || true; }
    done
    if [ -d "$d"res ] && [ -n "$(ls -A "$d"res)" ]; then
      rm -rf $T/aar-res/$name && cp -r "$d"res $T/aar-res/$name
    fi
  done
  # old aapt reads neither <id name="x"/> nor a format on an android: attr in a declare-styleable
  python3 scripts/fix_aar_res.py $T/aar-res
  ls $T/aar/*.aar > $stamp
fi
# material-calendarview 1.4.3 is pre-androidx: point its classes at androidx, as Jetifier would
python3 scripts/jetify.py $T/classes
pkgs=""
args=()
for d in $T/aar/*/; do
  name=$(basename "$d")
  [ -d $T/aar-res/$name ] && args+=(-S $T/aar-res/$name)
  if [ -f "$d"AndroidManifest.xml ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -1)
    [ -n "$p" ] && pkgs="$pkgs:$p"
  fi
done
pkgs="${pkgs#:}:com.alriria.common.iattools:com.alriria.common.iattools.lib"
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" "${assets[@]}" \
  -I $FW -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$pkgs" >/dev/null
mkdir -p $T/classes/com/android/tools
cat > $T/classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.alriria.facom.iattools
PROPS
