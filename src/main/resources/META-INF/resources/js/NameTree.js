// Scrolls the container so that the element is in view.
function bc_scrollIntoView(container, element) {
  var box = container.getBoundingClientRect();
  var item = element.getBoundingClientRect();
  if (item.top < box.top) {
    container.scrollTop -= box.top - item.top;
  } else if (item.bottom > box.bottom) {
    container.scrollTop += Math.min(item.bottom - box.bottom, item.top - box.top);
  }
}
