# Starts a service on a remote Windows host.
# Arguments, in the order the step passes them: host, user name, password, the file name of the
# error messages script (in this script's folder), service name.
param([string]$HostName, [string]$UserName, [string]$Password, [string]$ErrorMessagesFile, [string]$ServiceName)

. (Join-Path $PSScriptRoot $ErrorMessagesFile)
$service = Get-RemoteService $HostName $UserName $Password $ServiceName
$result = $service.StartService()
if ($result.ReturnValue -ne 0) { Write-Failure $result.ReturnValue }
Write-Output "Service $ServiceName started."
