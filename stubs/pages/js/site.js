/* Stand-in script: results the app hands back arrive here. */
/*START*/
function onWebClientNotification(key, json) {
    var result = document.getElementById("result");
    if (result) result.textContent = key + ": " + json;
}
