#!/usr/bin/env bash
# Starts the stand-ins (reader with its chip on port 7550, ticket server on
# port 7551) and the MIDlet in MicroEmulator's phone window with the JAD's
# properties. Usage: ./start.sh [chip PIN]   (a PIN turns the chip's PIN on)
set -e
cd "$(dirname "$0")"
mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP=target/test-classes:target/classes:$(cat target/classpath.txt)
java -cp "$CP" ReaderStub 7550 $1 &
READER=$!
java -cp "$CP" TicketServerStub 7551 &
SERVER=$!
trap 'kill $READER $SERVER' EXIT
java -cp "$CP" org.microemu.app.Main --propertiesjad src/main/jad/TicketingSystemMIDlet.jad TicketingSystemMIDlet
