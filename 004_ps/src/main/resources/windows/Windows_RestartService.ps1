# Restarts a service on a remote Windows host: stops it (with force YES the services that depend
# on it first) unless it is stopped already, then starts it.
# Arguments, in the order the step passes them: host, user name, password, the file name of the
# error messages script (in this script's folder), service name, force (YES or NO).
param([string]$HostName, [string]$UserName, [string]$Password, [string]$ErrorMessagesFile, [string]$ServiceName, [string]$Force)

. (Join-Path $PSScriptRoot $ErrorMessagesFile)
$service = Get-RemoteService $HostName $UserName $Password $ServiceName
if ($service.State -ne 'Stopped') { Stop-RemoteService $service ($Force -eq 'YES') }
$result = $service.StartService()
if ($result.ReturnValue -ne 0) { Write-Failure $result.ReturnValue }
Write-Output "Service $ServiceName restarted."
