#!/usr/bin/env bash
# Builds the plug-in, unpacks the real Tomcat 11 distribution from Maven Central into target/tomcat,
# puts the jar in its lib/ and the listener inside <Service name="Catalina"> of its conf/server.xml,
# and runs Tomcat in the foreground on port 8080.
set -euo pipefail
cd "$(dirname "$0")"
TOMCAT_VERSION=11.0.24
mvn -q -B package -DskipTests
mvn -q -B org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy \
    -Dartifact=org.apache.tomcat:tomcat:$TOMCAT_VERSION:tar.gz -DoutputDirectory=target
rm -rf target/tomcat
mkdir target/tomcat
tar -xzf target/tomcat-$TOMCAT_VERSION.tar.gz -C target/tomcat --strip-components=1
chmod +x target/tomcat/bin/*.sh
cp target/safevalve-*.jar target/tomcat/lib/
sed -i 's|<Service name="Catalina">|&\n    <Listener className="com.telralix.safevalve.SafeListener"/>|' target/tomcat/conf/server.xml
exec target/tomcat/bin/catalina.sh run
