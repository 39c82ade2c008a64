# Shared part of the service scripts, dot-sourced by them from their own folder (the steps copy it
# there and pass its file name). It holds the messages of the Win32_Service method return values,
# the connection to the remote host and the failure output the steps read: the message, then
# "Return value: <code>", on stdout, with a non-zero exit code.

$ErrorMessages = @{
    0  = 'The request was accepted.'
    1  = 'The request is not supported.'
    2  = 'The user does not have the necessary access.'
    3  = 'The service cannot be stopped because other running services depend on it.'
    4  = 'The requested control code is not valid for the service.'
    5  = 'The service cannot accept the control in its current state.'
    6  = 'The service has not been started.'
    7  = 'The service did not respond to the request in time.'
    8  = 'Unknown failure.'
    9  = 'The path to the service executable was not found.'
    10 = 'The service is already running.'
    11 = 'The service database is locked.'
    12 = 'A service this service depends on has been removed.'
    13 = 'A service this service depends on failed to start.'
    14 = 'The service is disabled.'
    15 = 'The service could not log on.'
    16 = 'The service is marked for deletion.'
    17 = 'The service has no execution thread.'
    18 = 'The service has circular dependencies.'
    19 = 'A service is running under the same name.'
    20 = 'The service name is not valid.'
    21 = 'A parameter passed to the service is not valid.'
    22 = 'The account of the service is not valid or lacks permissions.'
    23 = 'The service already exists.'
    24 = 'The service is already paused.'
}

# Written to the console, not the pipeline, so that it also reaches stdout from inside a function
# whose output is assigned.
function Write-Failure([int]$Code, [string]$Message) {
    if (-not $Message) { $Message = $ErrorMessages[$Code] }
    [Console]::Out.WriteLine("$Message Return value: $Code")
    exit 1
}

# The steps put a backtick before each "$" of the values they pass; -File passes them literally.
function Get-RemoteService([string]$HostName, [string]$UserName, [string]$Password, [string]$ServiceName) {
    $secure = ConvertTo-SecureString $Password.Replace('`$', '$') -AsPlainText -Force
    $credential = New-Object System.Management.Automation.PSCredential($UserName.Replace('`$', '$'), $secure)
    try {
        $service = Get-WmiObject -Class Win32_Service -ComputerName $HostName.Replace('`$', '$') -Credential $credential `
            -Filter "Name='$($ServiceName.Replace('`$', '$'))'" -ErrorAction Stop
    } catch [System.UnauthorizedAccessException] {
        Write-Failure 2 $_.Exception.Message
    } catch {
        Write-Failure 8 $_.Exception.Message
    }
    if (-not $service) { Write-Failure 20 "Service $ServiceName was not found on $HostName." }
    return $service
}

function Wait-ServiceState($Service, [string]$State) {
    for ($i = 0; $i -lt 60 -and $Service.State -ne $State; $i++) {
        Start-Sleep -Seconds 1
        $Service.Get()
    }
}

# Stops the service; with $Force the running services that depend on it are stopped first.
function Stop-RemoteService($Service, [bool]$Force) {
    if ($Force) {
        foreach ($dependent in $Service.GetRelated('Win32_Service', 'Win32_DependentService', $null, $null, 'Dependent', 'Antecedent', $false, $null)) {
            if ($dependent.State -ne 'Stopped') { Stop-RemoteService $dependent $true }
        }
    }
    $result = $Service.StopService()
    if ($result.ReturnValue -ne 0) { Write-Failure $result.ReturnValue }
    Wait-ServiceState $Service 'Stopped'
}
