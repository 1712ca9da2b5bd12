@echo off
rem Run by the update tool after an update: updatepermissions.bat INSTALLDIR
rem Resets the files under INSTALLDIR to inherit that folder's permissions.
icacls "%~1\*" /reset /T /C /Q >nul
