// The functions that the app calls on every page (InAppWebViewClient): the number of unread news and the
// external content items.
function setRSSCount(count) {
  var badge = document.getElementById('rssCount');
  if (badge) { badge.textContent = count > 0 ? ' (' + count + ')' : ''; }
}
function externalContentAdd(html) {
  var box = document.getElementById('externalContent');
  if (box) { box.insertAdjacentHTML('beforeend', html); }
}
