#!/usr/bin/env bash
# Does the Android build steps that Maven has no plugin for; pom.xml runs it in generate-sources.
# - installs Capacitor's Android library from the npm registry (package-lock.json);
# - unpacks the AARs that maven-dependency-plugin copied to target/aar: their classes go to
#   target/classes (as into an APK's dex), the test ones to target/aar-test-classes;
# - packages all resources with Debian's aapt into target/app.apk, writes the libraries' R classes
#   and the config through which Robolectric reads that APK;
# - makes the stand-in API server's certificate and the trust store that the tests use.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

[ -f "$CAP/AndroidManifest.xml" ] && [ node_modules/.package-lock.json -nt package-lock.json ] \
  || npm ci --ignore-scripts --no-audit --no-fund

rm -rf "$T/aar/x" "$T/generated-sources/r" "$T/assets"
mkdir -p "$T/classes" "$T/aar-test-classes/com/android/tools" "$T/generated-sources/r" "$T/assets"
packages=()
res=()
for aar in "$T"/aar/compile/*.aar "$T"/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar/x/$name"
  mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  case "$aar" in */test/*) out="$T/aar-test-classes" ;; *) out="$T/classes" ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  [[ $aar == */test/* ]] && continue
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
  # androidx.viewpager's R is src/main/java/androidx/viewpager/R.java.
  [ "$pkg" != androidx.viewpager ] && packages+=("$pkg")
  if [ -d "$dir/res" ]; then
    # aapt 10 knows Android 10's attributes only: three rewrites of the AARs' values.
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
    [ -f "$dir/res/values-v31/values-v31.xml" ] && perl -0pi -e 's#<item name="android:windowSplashScreen.*?</item>##gs' "$dir/res/values-v31/values-v31.xml"
    res+=(-S "$dir/res")
  fi
done

cp -r src/main/assets/. "$CAP/assets/." "$T/assets/"
aapt package -f --auto-add-overlay --non-constant-id -m -J "$T/generated-sources/r" \
  -M src/main/AndroidManifest.xml -I "$FRAMEWORK" -A "$T/assets" \
  -S src/main/res -S "$CAP/res" "${res[@]}" \
  --extra-packages "$(IFS=:; echo "com.getcapacitor.android:${packages[*]}")" \
  -F "$T/app.apk"
# The app's R is src/main/java/uz/boshqaruvchiai/app/R.java (its ids pinned by values/public.xml).
rm -f "$T/generated-sources/r/uz/boshqaruvchiai/app/R.java" "$T/generated-sources/r/androidx/viewpager/R.java"

cat > "$T/aar-test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.apk
android_custom_package=uz.boshqaruvchiai.app
PROPS

# The certificate of the stand-in API server (stubs/ApiServer.java) and the tests' trust store.
if [ ! -f "$T/api/trust.p12" ]; then
  mkdir -p "$T/api"
  keytool -genkeypair -alias api -keyalg RSA -keysize 2048 -validity 3650 -dname CN=www.ledger.example \
    -ext SAN=dns:www.ledger.example -storetype PKCS12 -keystore "$T/api/key.p12" -storepass changeit
  keytool -exportcert -alias api -keystore "$T/api/key.p12" -storepass changeit -file "$T/api/api.cer"
  keytool -importcert -noprompt -alias api -file "$T/api/api.cer" -storetype PKCS12 \
    -keystore "$T/api/trust.p12" -storepass changeit
fi
