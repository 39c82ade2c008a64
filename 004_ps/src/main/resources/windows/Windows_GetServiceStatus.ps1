# Prints the state of a service on a remote Windows host (Running, Stopped, Paused, ...).
# Arguments, in the order the step passes them: host, user name, password, service name.
# A failure prints its message on stdout and exits with 1.
param([string]$HostName, [string]$UserName, [string]$Password, [string]$ServiceName)

# The step puts a backtick before each "$" of the values it passes; -File passes them literally.
$secure = ConvertTo-SecureString $Password.Replace('`$', '$') -AsPlainText -Force
$credential = New-Object System.Management.Automation.PSCredential($UserName.Replace('`$', '$'), $secure)
try {
    $service = Get-WmiObject -Class Win32_Service -ComputerName $HostName.Replace('`$', '$') -Credential $credential `
        -Filter "Name='$($ServiceName.Replace('`$', '$'))'" -ErrorAction Stop
} catch {
    Write-Output $_.Exception.Message
    exit 1
}
if (-not $service) {
    Write-Output "Service $ServiceName was not found on $HostName."
    exit 1
}
Write-Output $service.State
