# Stops a service on a remote Windows host; with force YES the services that depend on it first.
# Arguments, in the order the step passes them: host, user name, password, the file name of the
# error messages script (in this script's folder), service name, force (YES or NO).
param([string]$HostName, [string]$UserName, [string]$Password, [string]$ErrorMessagesFile, [string]$ServiceName, [string]$Force)

. (Join-Path $PSScriptRoot $ErrorMessagesFile)
$service = Get-RemoteService $HostName $UserName $Password $ServiceName
Stop-RemoteService $service ($Force -eq 'YES')
Write-Output "Service $ServiceName stopped."
