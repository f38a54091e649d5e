#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (their classes go into target/classes, the test
# ones into target/test-classes), then links the app's resources with those of the AARs: makes
# com.mirivio.android.tw.R and the R classes of each AAR package that has resources
# (target/generated-sources/r), and the resource apk that Robolectric loads (target/resources.ap_).
# The assets (target/assets) are src/main/assets with the page scripts' libraries that Maven unpacked
# from their packages (target/webjars).
# Called by the build; args: target dir, framework-res.apk.
set -eu
target=$1; framework=$2; root=$(cd "$(dirname "$0")/.." && pwd)
gen=$target/generated-sources/r
mkdir -p "$target/aar" "$target/classes" "$target/test-classes"
for f in "$target"/aars/*.aar; do
  d=$target/aar/$(basename "$f" .aar)
  [ -d "$d" ] || (mkdir -p "$d" && cd "$d" && unzip -qo "$f")
  case $(basename "$f") in androidx.test.*) out=$target/test-classes ;; *) out=$target/classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qn "$j" -d "$out" || true; done
done
rm -rf "$gen" "$target/assets"; mkdir -p "$gen" "$target/assets/lib"
cp -R "$root/src/main/assets/." "$target/assets/"
cp "$target"/webjars/META-INF/resources/webjars/jquery/2.1.0/jquery.min.js "$target/assets/lib/jquery-2.1.0.min.js"
cp "$target"/webjars/META-INF/resources/webjars/json2/20140204/json2.js "$target/assets/lib/json2.js"
args=(); pkgs=()
for d in "$target"/aar/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  args+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
extra=com.mirivio.android:$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$root/src/main/AndroidManifest.xml" \
  -S "$root/src/main/res" "${args[@]}" -A "$target/assets" -I "$framework" \
  -J "$gen" -F "$target/resources.ap_" --extra-packages "$extra"
