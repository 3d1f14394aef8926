#!/usr/bin/env bash
# Run by Maven in generate-sources (pom.xml, antrun "aapt"), from the project's root.
# 1. Unpacks each .aar that maven-dependency-plugin copied to target/aar: its classes go to target/classes
#    (on the compile and test classpath), its res/ to aapt.
# 2. Runs Debian's aapt over src/main/res and the libraries' res/: R.java for the app and for each library
#    package (target/generated-sources/r), and the resource apk that Robolectric reads.
# 3. Writes com/android/tools/test_config.properties, which tells Robolectric where the apk, the manifest
#    and the assets are.
# The assets (target/assets) are built by build/content.py from src/main/content.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt is missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK is missing: apt-get install android-framework-res" >&2; exit 1; }

mkdir -p "$T/classes" "$T/unpacked" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
res_args=()
packages=()
for aar in "$T"/aar/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir="$T/unpacked/$name"
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$T/classes" -x 'META-INF/*'
    for jar in "$dir"/libs/*.jar; do [ -e "$jar" ] && unzip -q -o "$jar" -d "$T/classes" -x 'META-INF/*'; done
    # aapt 10 does not know the <id name="..."/> tag of newer libraries.
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    fi
    touch "$dir/.done"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
# The app's R also stands under the packages that some of its files name it by.
packages+=(app.mapview widgets)

extra=$(IFS=:; echo "${packages[*]}")
# The shipped content (data.zip, web.zip, pics.zip) from the text sources in src/main/content.
python3 build/content.py assets "$T/assets"
# the content pack that the tests and the start command give the server stand-in
python3 build/content.py pack stubs/server/sample-pack.sql --version 20270101000000 --out "$T/packs" >/dev/null
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A "$T/assets" -I "$FRAMEWORK" \
  -J "$T/generated-sources/r" -F "$T/resources.apk" \
  --extra-packages "$extra"

root=$(pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$root/$T/resources.apk
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/$T/assets
android_custom_package=de.teldatix.android.eyeguidecf
EOF
