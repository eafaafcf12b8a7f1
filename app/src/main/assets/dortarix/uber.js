// The uber page's GK: the app calls GK.onUberDismiss(uber properties JSON) when the uber closes and
// GK.onData(text) with what the payment page sends; GK.close() asks the app to dismiss the uber.
var GK = window.GK || {
  uber: null,
  onUberDismiss: function (uber) { GK.uber = JSON.parse(uber); },
  onData: function (data) { var p = document.getElementById('uber_data'); if (p) { p.textContent = data; } },
  close: function () { Gatekeeper.invoke('DISMISS_UBER', null); }
};
