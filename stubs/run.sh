#!/usr/bin/env bash
# Starts the stand-in of AWS CodeDeploy and the GitHub API on 127.0.0.1:8099, with
# stubs/standin-data.json and a sample git repository example/sample-app that it makes, then the
# plug-in on localhost:8080 pointed at the stand-in. Ctrl-C stops both.
set -e
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
repository=target/standin-git/example/sample-app
if [ ! -d "$repository" ]; then
	git init -q -b master "$repository"
	git -C "$repository" -c user.name=stand-in -c user.email=stand-in@localhost commit -q --allow-empty -m "Sample revision"
fi
java -cp "target/classes:target/test-classes:$(cat target/classpath.txt)" standin.StandInServer 8099 stubs/standin-data.json target/standin-git &
trap 'kill $!' EXIT
mvn -B jetty:run -Daws.url.format=http://127.0.0.1:8099 -Dgithub.base.url=http://127.0.0.1:8099
