// The script of a form type that has none: an object without hooks.
({})
