#!/bin/bash
# Android resource/AAR step for the Maven build (run by exec-maven-plugin in generate-sources).
# Inputs (written by maven-dependency-plugin:build-classpath): target/aars-main.txt, target/aars-all.txt
# Outputs: AAR classes merged into target/classes (main) / target/test-classes (test-only),
#          library R.java files in target/generated-sources/aapt, target/aapt/resources.ap_,
#          target/test-classes/com/android/tools/test_config.properties (read by Robolectric).
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FRAMEWORK ] || { echo "need: apt-get install aapt android-framework-res" >&2; exit 1; }

# 1. unpack AARs (only when the dependency list changed)
if ! cmp -s $T/aars-all.txt $T/aar/.stamp; then
  rm -rf $T/aar $T/classes $T/test-classes
  mkdir -p $T/aar $T/classes $T/test-classes
  MAIN=":$(cat $T/aars-main.txt):"
  for f in $(tr ':' ' ' < $T/aars-all.txt); do
    d=$T/aar/$(basename "$f" .aar); mkdir -p "$d"; (cd "$d" && jar xf "$f")
    # aapt2-only syntax -> aapt v1: <id name="x"/> => <item type="id" name="x"/>
    [ -d "$d/res" ] && sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' "$d"/res/values*/*.xml 2>/dev/null || true
    if [[ $MAIN == *":$f:"* ]]; then out=$T/classes; else out=$T/test-classes; fi
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && (cd $out && jar xf "$j"); done
  done
  rm -rf $T/classes/META-INF/MANIFEST.MF $T/test-classes/META-INF/MANIFEST.MF
  cp $T/aars-all.txt $T/aar/.stamp
fi

# 2. compile all resources with aapt v1 into one table; R.java for the app + every AAR package.
#    Robolectric reads activities from the manifest compiled into resources.ap_, so aapt gets a test
#    manifest = app manifest + what androidx.compose.ui:ui-test-manifest merges in Gradle
#    (androidx.activity.ComponentActivity, needed by createComposeRule()).
mkdir -p $T/aapt
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>#' \
  src/main/AndroidManifest.xml > $T/aapt/AndroidManifest.xml
aapt package -f -x -M src/main/android-compat/AndroidManifest.xml -S src/main/android-compat/res -F $T/aapt/android-compat.apk
PKGS=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $T/aar/*/AndroidManifest.xml | sort -u | paste -sd: -)
RES=(); for r in $T/aar/*/res; do RES+=(-S "$r"); done
rm -rf $T/generated-sources/aapt; mkdir -p $T/generated-sources/aapt
aapt package -f -m --auto-add-overlay -M $T/aapt/AndroidManifest.xml -S src/main/res "${RES[@]}" \
  -I $T/aapt/android-compat.apk -I $FRAMEWORK --extra-packages "$PKGS" \
  -A src/main/assets -J $T/generated-sources/aapt -F $T/aapt/resources.ap_ 2>&1 | { grep -v '^ResourceType W' || true; }
# the app's R.java is committed in src/main/java: check its ids against aapt's, then drop aapt's copy
ids() { awk '/static final class/{t=$5} /static final int [A-Za-z0-9_]+ *=/{gsub(/[ ;]/,""); sub(/publicstaticfinalint/,""); print t"."$0}' "$1" | sort; }
BAD=$(comm -23 <(ids src/main/java/com/example/R.java) <(ids $T/generated-sources/aapt/com/example/R.java))
[ -z "$BAD" ] || { printf 'R.java ids that aapt did not assign (pin them in res/values/public.xml):\n%s\n' "$BAD" >&2; exit 1; }
rm $T/generated-sources/aapt/com/example/R.java

# 3. tell Robolectric where the manifest and the packaged resources are
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOP
android_merged_manifest=$T/aapt/AndroidManifest.xml
android_resource_apk=$T/aapt/resources.ap_
android_custom_package=com.example
EOP

# 4. stubs/: a self-signed certificate for the stand-in servers' host names, and a trust store holding
#    it (surefire's argLine points javax.net.ssl.trustStore at it)
if [ ! -f $T/stub-truststore.p12 ]; then
  SAN=$(awk '{for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i}' stubs/hosts)
  keytool -genkeypair -alias stub -keyalg EC -dname CN=stub -ext "SAN=$SAN" -validity 3650 \
    -keystore $T/stub-server.p12 -storetype PKCS12 -storepass changeit >/dev/null 2>&1
  keytool -exportcert -alias stub -keystore $T/stub-server.p12 -storepass changeit -file $T/stub.crt >/dev/null 2>&1
  keytool -importcert -noprompt -alias stub -file $T/stub.crt -keystore $T/stub-truststore.p12 \
    -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi
