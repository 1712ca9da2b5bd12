#!/bin/bash
# Run by the update tool after an update: updatepermissions.sh OS INSTALLDIR (OS linux or mac).
# Gives everything under INSTALLDIR the owner and group of INSTALLDIR itself, so that files the
# update wrote as another user belong to the server's user again.
if [ "$1" = "mac" ]; then
	owner=$(stat -f '%u:%g' "$2")
else
	owner=$(stat -c '%u:%g' "$2")
fi
chown -R "$owner" "$2"
