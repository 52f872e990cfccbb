// Stands in for the runtime library's JSON marker: a value JSON.stringify serialises through its toJSON().
// It declares no toJSON() itself: implementers declare their own (a member here would clash with theirs).
package io.dcloud.uts.json

interface IJsonStringify
