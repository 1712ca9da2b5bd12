#!/bin/bash
# Stand-in for the server installation that the update tool updates; the server itself is not
# part of this project. In the folder it is given it makes, with the JDK's jar tool:
#   INSTALL/lib/                          the installed jars: wms-bootstrap.jar (build 12300),
#                                         sample-core.jar and sample-http.jar (4.0.6)
#   INSTALL/updates/PACKAGE/files/lib/    newer builds of the same jars (build 12338, 4.0.6.01)
#   INSTALL/updates/PACKAGE/updatetool/   a copy of the built target/updatetool/
# It writes no update manifest: run the tool with -c for that.
# Usage: stubs/make-sample.sh FOLDER   (after mvn -B package)
set -e
tool="$(cd "$(dirname "$0")/.." && pwd)/target/updatetool"
[ -d "$tool" ] || { echo "Build the tool first: mvn -B package" >&2; exit 1; }
mkdir -p "$1"
install="$(cd "$1" && pwd)/INSTALL"
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT

# makejar JAR SPECIFICATION-VERSION IMPLEMENTATION-VERSION
makejar() {
	mkdir -p "$(dirname "$1")"
	printf 'Specification-Title: Sample Server\nSpecification-Version: %s\nImplementation-Version: %s\n' "$2" "$3" > "$work/manifest"
	echo "$(basename "$1") $2 build $3" > "$work/build.txt"
	jar cfm "$1" "$work/manifest" -C "$work" build.txt
}

files="$install/updates/PACKAGE/files"
makejar "$install/lib/wms-bootstrap.jar" 4.0.6 12300
makejar "$files/lib/wms-bootstrap.jar" 4.0.6.01 12338
for jar in sample-core sample-http; do
	makejar "$install/lib/$jar.jar" 4.0.6 4.0.6
	makejar "$files/lib/$jar.jar" 4.0.6.01 4.0.6.01
done
rm -rf "$install/updates/PACKAGE/updatetool"
cp -r "$tool" "$install/updates/PACKAGE/updatetool"
echo "Made $install"
