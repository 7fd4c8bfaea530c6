// Stand-in for the Baidu map SDK's MKSuggestionResult (input suggestions); the stand-in search never produces one.
package com.baidu.mapapi.search;

public class MKSuggestionResult {
}
