#!/usr/bin/env bash
# Starts the Eclipse IDE workbench 4.26 (Debian's Eclipse bundles plus a few from Maven Central)
# with both plug-ins installed.  Usage: ./run-eclipse.sh [workspace]
# Extra JVM options come from ECLIPSE_VMARGS, e.g.
#   ECLIPSE_VMARGS="-Djp.norveto.eclipse.plugins.ipmsg.broadcastAddress=127.0.0.1" ./run-eclipse.sh
set -euo pipefail
top=$(cd "$(dirname "$0")" && pwd)
workspace=$(realpath -m "${1:-$top/target/workspace}")
cd "$top"

ipmsg=$(ls jp.norveto.eclipse.plugins.ipmsg/target/jp.norveto.eclipse.plugins.ipmsg-*[0-9].jar 2>/dev/null || true)
discuss=$(ls jp.norveto.eclipse.plugins.ipmsg.discuss/target/jp.norveto.eclipse.plugins.ipmsg.discuss-*[0-9].jar 2>/dev/null || true)
if [ -z "$ipmsg" ] || [ -z "$discuss" ]; then
  mvn -q -B package -DskipTests
  ipmsg=$(ls jp.norveto.eclipse.plugins.ipmsg/target/jp.norveto.eclipse.plugins.ipmsg-*[0-9].jar)
  discuss=$(ls jp.norveto.eclipse.plugins.ipmsg.discuss/target/jp.norveto.eclipse.plugins.ipmsg.discuss-*[0-9].jar)
fi
hostjars=$top/target/host
if [ ! -d "$hostjars" ]; then
  mvn -q -B -f host/pom.xml dependency:copy-dependencies -DexcludeTransitive=true -DoutputDirectory="$hostjars"
fi

bundles=()
for jar in /usr/lib/eclipse/plugins/*.jar; do
  case "${jar##*/}" in
    org.eclipse.osgi_*|org.eclipse.equinox.launcher_*) continue ;;
    org.eclipse.equinox.common_*) jar="$jar@2:start" ;;
    org.eclipse.core.runtime_*) jar="$jar@start" ;;
    org.eclipse.equinox.event_*) jar="$jar@2:start" ;;
  esac
  bundles+=("reference:file:$jar")
done
bundles+=("reference:file:/usr/share/java/org.apache.felix.scr.jar@2:start")
for name in atinject-jsr330-api geronimo-annotation-1.3-spec icu4j jna jna-platform xml-apis-ext \
    batik-css batik-util batik-i18n batik-gui-util commons-jxpath xz; do
  bundles+=("reference:file:/usr/share/java/$name.jar")
done
for jar in "$hostjars"/*.jar "$top/$ipmsg" "$top/$discuss"; do
  bundles+=("reference:file:$jar")
done

config=$top/target/eclipse-config
mkdir -p "$config"
{
  echo "osgi.bundles=$(IFS=,; echo "${bundles[*]}")"
  echo "osgi.bundles.defaultStartLevel=4"
  echo "eclipse.application=org.eclipse.ui.ide.workbench"
  echo "osgi.parentClassloader=app"
  echo "org.osgi.framework.bootdelegation=org.apache.batik.constants,org.apache.batik.constants.*"
} > "$config/config.ini"

# shellcheck disable=SC2086
# Through the Equinox launcher, File > Exit stops the framework (each plug-in's stop() saves its
# preferences) and the JVM ends.
exec java ${ECLIPSE_VMARGS:-} -Dosgi.framework=file:/usr/share/java/eclipse-osgi.jar \
  -cp /usr/share/java/equinox-launcher.jar:/usr/share/java/batik-constants.jar \
  org.eclipse.equinox.launcher.Main \
  -configuration "file:$config" -data "$workspace" -consoleLog -nosplash
