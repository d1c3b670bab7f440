#!/bin/bash
# Run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aars (classes
# into target/classes, res fixed for Debian's aapt 1), links every res with aapt into R classes
# and a resource package, writes Robolectric's test_config.properties, and makes the TLS files
# that point the app's named HTTPS hosts at the stand-in server on this machine.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}
CAP=node_modules/@capacitor/android/capacitor/src/main
[ -d "$CAP" ] || { echo "run npm ci first" >&2; exit 1; }
mkdir -p $T/classes $T/aar $T/generated-sources/r $T/robolectric-config/com/android/tools $T/stub-tls
stamp=$T/aar/.stamp
if [ ! -f $stamp ] || [ -n "$(find src/main/res src/main/AndroidManifest.xml src/main/assets $T/aars build/prepare.sh -newer $stamp 2>/dev/null | head -1)" ]; then
  packages=com.getcapacitor.android
  resdirs=()
  fix() { # aapt 1 reads neither <id name> elements nor API 31's android:lStar
    find "$1" -name '*.xml' -print0 | xargs -0 -r sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>##g' -e 's#\s*android:lStar="[^"]*"##g' \
      -e 's#<item name="android:lStar">[^<]*</item>##g'
  }
  for aar in $T/aars/*.aar; do
    d=$T/aar/$(basename "$aar" .aar)
    rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $T/classes
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d $T/classes; done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then fix "$d/res"; resdirs+=(-S "$d/res"); fi
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    packages="$packages:$p"
  done
  rm -rf $T/capacitor-res $T/assets; cp -r $CAP/res $T/capacitor-res; fix $T/capacitor-res
  mkdir -p $T/assets; cp -r $CAP/assets/. $T/assets/; [ -d src/main/assets ] && cp -r src/main/assets/. $T/assets/
  rm -rf $T/generated-sources/r; mkdir -p $T/generated-sources/r
  # API 29's framework-res names no microphone or camera service type: aapt links the manifest
  # without the attribute (the manifest itself keeps it).
  mkdir -p $T/aapt; sed -E 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > $T/aapt/AndroidManifest.xml
  aapt package -f -m --auto-add-overlay -M $T/aapt/AndroidManifest.xml -S src/main/res -S $T/capacitor-res \
    "${resdirs[@]}" -A $T/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$packages"
  touch $stamp
fi
cat > $T/robolectric-config/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_resource_apk=$T/resources.ap_
android_custom_package=cc.welvalia.app
PROPS
# The app's HTTPS hosts, pointed at 127.0.0.1 (stubs/ has the server), and a certificate for them.
hosts="updates.example api.app-host.example minio.app-host.example object.app-host.example"
printf '127.0.0.1 %s\n' localhost $hosts > $T/hosts
if [ ! -f $T/stub-tls/trust.p12 ]; then
  san=$(printf 'dns:%s,' $hosts localhost)ip:127.0.0.1
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub-server \
    -ext "san=$san" -keystore $T/stub-tls/server.p12 -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null
  keytool -exportcert -alias stub -keystore $T/stub-tls/server.p12 -storepass changeit -file $T/stub-tls/stub.cer >/dev/null
  keytool -importcert -noprompt -alias stub -file $T/stub-tls/stub.cer -keystore $T/stub-tls/trust.p12 \
    -storetype PKCS12 -storepass changeit >/dev/null
fi
