#!/usr/bin/env bash
# Called by Maven (pom.xml) in generate-sources. Maven puts no AAR on a class path, so each AAR that
# maven-dependency-plugin copied is unpacked here: its classes go beside the app's (test AARs beside
# the tests'), its res/ goes to Debian's aapt, which writes R for the app and every AAR package and
# the resource apk that Robolectric loads (src/test/resources/com/android/tools/test_config.properties).
set -euo pipefail
cd "$1"
T=target
rm -rf "$T/aar-x" "$T/generated-sources/r" "$T/app-res.apk"
mkdir -p "$T/aar-x" "$T/generated-sources/r" "$T/classes" "$T/test-classes" "$T/lstar/res/values"
res=()
pkgs=()
for scope in main test; do
  out="$T/classes"; [ "$scope" = test ] && out="$T/test-classes"
  for aar in $(find "$T/aar-$scope" -name '*.aar' 2>/dev/null | sort); do
    d="$T/aar-x/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*'
    done
    if [ "$scope" = main ] && [ -d "$d/res" ]; then
      # aapt v1 rejects <id name="x"/>
      find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
      res+=(-S "$d/res")
      pkgs+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done

# API 29's framework-res lacks android:lStar (API 31), which androidx.core's resources use.
cat > "$T/lstar/AndroidManifest.xml" <<'EOF'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
EOF
cat > "$T/lstar/res/values/attrs.xml" <<'EOF'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
EOF
aapt package -f -x -M "$T/lstar/AndroidManifest.xml" -S "$T/lstar/res" -F "$T/lstar.apk"

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -I "$T/lstar.apk" \
  -J "$T/generated-sources/r" -F "$T/app-res.apk" 2>&1 | grep -v 'entry index' || true
test -f "$T/app-res.apk"
