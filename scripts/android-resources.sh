#!/usr/bin/env bash
# Build step of pom.xml: unpacks the AARs that Maven copied to target/aars, puts their classes on
# the class paths (test-only ones on the test class path), links src/main/res with theirs through
# Debian's aapt into R.java and a resource APK, and tells Robolectric where to find them.
set -euo pipefail
target=$1
root=$(dirname "$target")
rm -rf "$target/aar" "$target/generated-sources/r" "$target/phone"
mkdir -p "$target/aar" "$target/generated-sources/r" "$target/classes" "$target/test-classes/com/android/tools"
resources=()
packages=()
for aar in "$target"/aars/all/*/*.aar; do
	name=$(basename "$aar" .aar)
	dir="$target/aar/$name"
	classes="$target/test-classes"
	[ -e "$target/aars/main/$(basename "$(dirname "$aar")")" ] && classes="$target/classes"
	unzip -qo "$aar" -d "$dir"
	for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
		[ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
	done
	[ "$classes" = "$target/classes" ] || continue
	if [ -d "$dir/res" ]; then
		# aapt v1 knows no aapt2 <id name=".."/> tag
		find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g' {} +
		resources+=(-S "$dir/res")
	fi
	packages+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay --no-crunch -M "$root/src/main/AndroidManifest.xml" \
	-I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" -F "$target/resources.ap_" \
	-S "$root/src/main/res" "${resources[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.briravex.batterytile\n' \
	"$root/src/main/AndroidManifest.xml" "$target/resources.ap_" > "$target/test-classes/com/android/tools/test_config.properties"
# A writable copy of the phone stand-in's files, for the tests and the start
cp -r "$root/stubs/phone/root" "$target/phone"
