# Lists the fixed drives of a remote Windows host on one line, drives separated by "~~" and
# columns by "~": drive, capacity, used space and free space (GB, two decimals), file system,
# e.g. C:~237.91~117.55~120.36~NTFS~~D:~931.51~419.51~512.00~NTFS
# Arguments, in the order the step passes them: host, user name, password.
# A failure prints its message on stderr and exits with 1.
param([string]$HostName, [string]$UserName, [string]$Password)

# The step puts a backtick before each "$" of the values it passes; -File passes them literally.
$secure = ConvertTo-SecureString $Password.Replace('`$', '$') -AsPlainText -Force
$credential = New-Object System.Management.Automation.PSCredential($UserName.Replace('`$', '$'), $secure)
try {
    $disks = Get-WmiObject -Class Win32_LogicalDisk -Filter 'DriveType=3' -ComputerName $HostName.Replace('`$', '$') `
        -Credential $credential -ErrorAction Stop
} catch {
    [Console]::Error.WriteLine($_.Exception.Message)
    exit 1
}
$rows = foreach ($disk in $disks) {
    $capacity = $disk.Size / 1GB
    $free = $disk.FreeSpace / 1GB
    '{0}~{1:0.00}~{2:0.00}~{3:0.00}~{4}' -f $disk.DeviceID, $capacity, ($capacity - $free), $free, $disk.FileSystem
}
Write-Output ($rows -join '~~')
