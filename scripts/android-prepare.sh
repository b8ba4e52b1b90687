#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AndroidX AARs, links the resources with
# Debian's aapt into R.java and target/resources.ap_, writes Robolectric's test_config.properties,
# and stages the sources to compile (src/main/java and stubs/java).
set -euo pipefail
BASE="$1"; TARGET="$2"
AAR="$TARGET/aar"; WORK="$TARGET/aar-unpacked"; CLASSES="$TARGET/classes"
mkdir -p "$WORK" "$CLASSES" "$TARGET/generated-sources/r" "$TARGET/test-classes/com/android/tools"

packages=(); resdirs=()
for aar in "$AAR"/*.aar; do
  name=$(basename "$aar" .aar); dir="$WORK/$name"
  if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
    if [ -d "$dir/res" ]; then
      # aapt 1 also rejects a format on a framework attribute named in a styleable (constraintlayout)
      find "$dir/res" -name '*.xml' -exec sed -i -E -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"\s*/>#<attr name="\1"/>#g' {} +
    fi
    touch "$dir/.done"
  fi
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$CLASSES"
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$CLASSES"; done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    resdirs+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

# Assets: src/main/assets plus leaflet.js and leaflet.css from the npm package leaflet, fetched at
# build time (not kept in the tree). aapt packs them; the pom puts them on the class path as assets/.
ASSETS="$TARGET/assets"; NPM="$TARGET/npm"; mkdir -p "$NPM"
if [ ! -f "$NPM/package/dist/leaflet.js" ]; then
  (cd "$NPM" && npm pack --silent leaflet@1.9.4 >/dev/null && tar xzf leaflet-1.9.4.tgz)
fi
rm -rf "$ASSETS"; mkdir -p "$ASSETS"
[ -d "$BASE/src/main/assets" ] && cp -r "$BASE/src/main/assets/." "$ASSETS/"
cp "$NPM/package/dist/leaflet.js" "$NPM/package/dist/leaflet.css" "$ASSETS/"

extra=$(IFS=:; echo "${packages[*]}")
mainres=(); [ -d "$BASE/src/main/res" ] && mainres=(-S "$BASE/src/main/res")
stubres=(); [ -d "$BASE/stubs/res" ] && stubres=(-S "$BASE/stubs/res")
aapt package -f -m --auto-add-overlay -J "$TARGET/generated-sources/r" \
  -M "$BASE/src/main/AndroidManifest.xml" -A "$ASSETS" "${mainres[@]}" "${stubres[@]}" "${resdirs[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra${stubres:+:androidx.car.app}" -F "$TARGET/resources.ap_"

cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$TARGET/resources.ap_
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_custom_package=com.zenvalin.aprsclient
PROPS

# Stage the sources.
STAGE="$TARGET/staged-src"; rm -rf "$STAGE"; mkdir -p "$STAGE"
cp -r "$BASE/src/main/java/." "$STAGE/"
[ -d "$BASE/stubs/java" ] && cp -r "$BASE/stubs/java/." "$STAGE/"
