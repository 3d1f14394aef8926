// The functions that the app calls on every page (InAppWebViewClient): the number of unread items of each feed
// (config.plist rssFeeds, by index) and the external content items.
function setRSSCount(index, count) {
  var badge = document.getElementById('rssCount' + index);
  if (badge) { badge.textContent = count > 0 ? ' (' + count + ')' : ''; }
}
function externalContentAdd(html) {
  var box = document.getElementById('externalContent');
  if (box) { box.insertAdjacentHTML('beforeend', html); }
}
