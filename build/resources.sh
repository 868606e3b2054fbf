#!/usr/bin/env bash
# The Android resource step of the Maven build (initialize phase, after the aars are copied):
# unpacks each aar into target/aars/<name>/,
# puts the classes of every aar into target/classes (the test-only ones into target/test-classes),
# compiles src/main/res with every aar's res/ through Debian's aapt
# into target/resources.ap_ and R.java for the app, app.landing and each library package, and
# writes the test config that tells Robolectric where the resources and the manifest are.
set -euo pipefail
target=$1
framework=$2
base=$(cd "$target/.." && pwd)
aars=$target/aars
rm -rf "$target/generated-sources/r"
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

for aar in "$aars"/*.aar; do
	dir=${aar%.aar}
	rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && unzip -qo "$aar")
done

packages=app.landing
res_args=()
for dir in "$aars"/*/; do
	dir=${dir%/}
	dest=$target/classes
	case $(basename "$dir") in monitor*) dest=$target/test-classes ;; esac
	for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
		[ -f "$jar" ] && (cd "$dest" && unzip -qo "$jar")
	done
	if [ -f "$dir/AndroidManifest.xml" ]; then
		pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
		if [ -n "$pkg" ] && [ "$dest" = "$target/classes" ]; then packages=$packages:$pkg; fi
	fi
	if [ -d "$dir/res" ] && [ "$dest" = "$target/classes" ]; then res_args+=(-S "$dir/res"); fi
done

aapt package -f -m --auto-add-overlay --non-constant-id \
	-M "$base/src/main/AndroidManifest.xml" \
	-S "$base/src/main/res" "${res_args[@]}" \
	-I "$framework" \
	--extra-packages "$packages" \
	-J "$target/generated-sources/r" \
	-F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.renlavel.ltcsmobile
PROPS
