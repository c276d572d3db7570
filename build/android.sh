#!/usr/bin/env bash
# Android part of the Maven build (run by exec-maven-plugin at generate-sources):
# unpacks the AARs onto the class path, makes R and the resource apk with Debian's aapt,
# tells Robolectric where they are, and makes the stand-in server's certificate and hosts file.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
out="$target/android"
mkdir -p "$out/res" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

packages=()
res_args=()
for aar in "$out"/aar-main/*.aar; do
  name="$(basename "$aar" .aar)"
  dir="$out/res/$name"
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -q -o "$aar" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' -d "$dir" 2>/dev/null || true
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then (cd "$target/classes" && unzip -q -o "$jar" -x 'META-INF/*' 2>/dev/null); fi
  done
  if [ -d "$dir/res" ]; then
    # aapt 10 does not know the <id name="x"/> shorthand
    { grep -rl '<id name=' "$dir/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
    res_args+=(-S "$dir/res")
  fi
  packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

# test-only AARs (androidx.test:monitor) go onto the test class path
for aar in "$out"/aar-test/*.aar; do
  if [ -f "$out/aar-main/$(basename "$aar")" ]; then continue; fi
  tmp="$(mktemp -d)"
  unzip -q -o "$aar" 'classes.jar' -d "$tmp" && (cd "$target/test-classes" && unzip -q -o "$tmp/classes.jar" -x 'META-INF/*' 2>/dev/null)
  rm -rf "$tmp"
done

extra="$(IFS=:; echo "${packages[*]}")"
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$out/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=kr.co.quarizo.mobile
PROPS

# the stand-in site and tracker (stubs/server) answer on this machine under the code's own hosts
echo "127.0.0.1 m.market.example logs.tracker.example" > "$out/hosts"
if [ ! -f "$out/stub-trust.p12" ]; then
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=m.market.example \
    -ext SAN=dns:m.market.example,dns:logs.tracker.example \
    -keystore "$out/stub-server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
  keytool -exportcert -alias stub -keystore "$out/stub-server.p12" -storepass changeit -file "$out/stub.cer"
  keytool -importcert -noprompt -alias stub -file "$out/stub.cer" \
    -keystore "$out/stub-trust.p12" -storetype PKCS12 -storepass changeit
fi
