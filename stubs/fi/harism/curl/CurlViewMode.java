// Stand-in for the harism page-curl view (customised): the same calls, pages turned without the 3-D curl.
package fi.harism.curl;

public enum CurlViewMode {
    SHOW_ONE_PAGE,
    SHOW_TOW_PAGE
}
